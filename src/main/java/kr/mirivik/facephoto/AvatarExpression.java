/*
 * Turns one frame of 468 face points into smoothed avatar controls: head rotation, screen offset,
 * eye openness, mouth opening and width, and smile. Each call measures raw values at fixed point
 * indices. A frame with bad input or any non-finite result resets everything to a neutral pose.
 * Otherwise each output field moves toward its target with time-based exponential smoothing.
 * lastNanos is cleared on reset, so the next valid frame snaps to its targets.
 */
package kr.mirivik.facephoto;

final class AvatarExpression {
    float yaw;
    float pitch;
    float roll;
    float offsetX;
    float offsetY;
    float mouth;
    float smile;
    float leftEye = 1f;
    float rightEye = 1f;
    float mouthWidth = 1f;
    private long lastNanos;

    // Landmarks are 468 points stored as x, y, z triples.
    void update(float[] landmarks, int width, int height, boolean frontCamera, long nanos) {
        // 1404 is 468 points times three coordinates.
        if (width <= 0 || height <= 0 || landmarks == null
                || landmarks.length != 1404) {
            reset();
            return;
        }
        float eyeDistance = distance(landmarks, 33, 263);
        float faceHeight = distance(landmarks, 10, 152);
        // Written as a negation so that NaN distances are also rejected.
        if (!(eyeDistance > 1f && faceHeight > 1f)) {
            reset();
            return;
        }
        // Indices 789/790 and 99/100 are the x and y of points 263 and 33, the same pair used for
        // eyeDistance; roll is the angle of that vector.
        float eyeVectorX = landmarks[789] - landmarks[99];
        float eyeVectorY = landmarks[790] - landmarks[100];
        float rawRoll = (float) Math.atan2(eyeVectorY, eyeVectorX);
        float mirror = frontCamera ? -1f : 1f;

        float leftEyeTarget = eyeOpen(landmarks, 33, 133, 159, 145, 158, 153);
        float rightEyeTarget = eyeOpen(landmarks, 263, 362, 386, 374, 385, 380);
        float mouthOpen = distance(landmarks, 13, 14);
        float mouthWidthTarget = distance(landmarks, 61, 291);
        float mouthTarget = mouthOpen / Math.max(1f, mouthWidthTarget);

        // Half of (x13 + x14 - x61 - x291) is the x offset of the midpoint of points 13 and 14
        // from the midpoint of points 61 and 291. The next line does the same in y.
        float vectorX = (landmarks[39] + landmarks[42] - landmarks[183] - landmarks[873]) * 0.5f;
        float vectorY = (landmarks[40] + landmarks[43] - landmarks[184] - landmarks[874]) * 0.5f;
        // Rotates that offset by the roll angle and keeps its component along the rotated y axis,
        // so head tilt is taken out of the measure.
        float rawSmile =
                (float) (-Math.sin(rawRoll) * vectorX + Math.cos(rawRoll) * vectorY)
                        / Math.max(1f, mouthWidthTarget);
        // Compares the z difference of points 263 and 33 with their distance in x and y.
        float rawYaw = (float) Math.atan2(
                landmarks[791] - landmarks[101],
                Math.hypot(eyeVectorX, eyeVectorY));
        // Indices 458 and 32 are the z values of points 152 and 10.
        float rawPitch = (float) Math.asin(
                clamp((landmarks[458] - landmarks[32]) / faceHeight, -1f, 1f)) - 0.10f;
        if (!Float.isFinite(leftEyeTarget + rightEyeTarget + mouthTarget + mouthWidthTarget
                + rawSmile + rawYaw + rawPitch + rawRoll)) {
            reset();
            return;
        }

        // The first frame, or a clock that goes backward, uses one second. That makes both
        // responses almost 1, so values snap to their targets.
        float elapsed = lastNanos == 0L || nanos < lastNanos
                ? 1f
                : (nanos - lastNanos) / 1_000_000_000f;
        lastNanos = nanos;
        // Time constants are 25 ms and 50 ms: at 1/30 s per frame, eyeResponse is about 0.74 and
        // pose about 0.49.
        float eyeResponse = 1f - (float) Math.exp(-elapsed / 0.025f);
        float pose = 1f - (float) Math.exp(-elapsed / 0.050f);
        // With the front camera the eyes are swapped, and yaw, roll and offsetX are negated,
        // mirroring the image.
        leftEye += ((frontCamera ? rightEyeTarget : leftEyeTarget) - leftEye) * eyeResponse;
        rightEye += ((frontCamera ? leftEyeTarget : rightEyeTarget) - rightEye) * eyeResponse;
        // A mouth ratio of 0.035 maps to 0, and 0.465 maps to 1.
        mouth += (clamp((mouthTarget - 0.035f) / 0.43f, 0f, 1f) - mouth) * eyeResponse;
        mouthWidth += (clamp(mouthWidthTarget / (eyeDistance * 0.56f), 0.62f, 1.48f)
                - mouthWidth) * eyeResponse;
        // rawSmile 0.015 maps to 0 and 0.215 to 1; values below -0.125 are held at -0.7.
        smile += (clamp((rawSmile - 0.015f) * 5f, -0.7f, 1f) - smile) * eyeResponse;
        yaw += (clamp(rawYaw, -1f, 1f) * mirror - yaw) * pose;
        pitch += (clamp(rawPitch, -0.65f, 0.65f) - pitch) * pose;
        roll += (clamp(rawRoll, -0.9f, 0.9f) * mirror - roll) * pose;

        // Normalized midpoints: points 33 and 263 in x, and points 10 and 152 in y; 0.5 is the
        // image center.
        float centerX = (landmarks[99] + landmarks[789]) * 0.5f / width;
        float centerOffsetY = (landmarks[31] + landmarks[457]) * 0.5f / height;
        offsetX += (mirror * clamp((centerX - 0.5f) * 0.5f, -0.18f, 0.18f) - offsetX) * pose;
        offsetY += (clamp((centerOffsetY - 0.5f) * 0.35f, -0.12f, 0.12f) - offsetY) * pose;
    }

    private void reset() {
        yaw = 0f;
        pitch = 0f;
        roll = 0f;
        offsetX = 0f;
        offsetY = 0f;
        mouth = 0f;
        smile = 0f;
        leftEye = 1f;
        rightEye = 1f;
        mouthWidth = 1f;
        lastNanos = 0L;
    }

    /**
     * Averages the distances of the third/fourth and fifth/sixth points, then divides by the
     * distance of the first two (at least 1). A ratio of 0.065 gives 0, and 0.285 gives 1.
     */
    private static float eyeOpen(
            float[] landmarks,
            int outerCorner,
            int innerCorner,
            int upperLid,
            int lowerLid,
            int secondUpperLid,
            int secondLowerLid) {
        float vertical =
                (distance(landmarks, upperLid, lowerLid)
                        + distance(landmarks, secondUpperLid, secondLowerLid)) * 0.5f
                        / Math.max(1f, distance(landmarks, outerCorner, innerCorner));
        return clamp((vertical - 0.065f) / 0.22f, 0f, 1f);
    }

    /**
     * Takes point indices, not array indices, and returns the 3D Euclidean distance.
     */
    private static float distance(float[] landmarks, int left, int right) {
        int leftOffset = left * 3;
        int rightOffset = right * 3;
        float x = landmarks[leftOffset] - landmarks[rightOffset];
        float y = landmarks[leftOffset + 1] - landmarks[rightOffset + 1];
        float z = landmarks[leftOffset + 2] - landmarks[rightOffset + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
