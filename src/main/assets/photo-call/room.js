/*
 * The call page's script. PhotoCallWebRoom posts a "photo-call" window message with one message
 * port; the page keeps that port, sends {"event":"channel"} and gets back
 * {"op":"join",url,token,video,micEnabled}. It joins the LiveKit room at url with token through
 * LivekitClient (livekit-client.umd.js), publishes the microphone as micEnabled says and, for a
 * video call, the camera, and shows the friend's tracks as they arrive. Later ops: mute, unmute,
 * camera-off, camera-on and stop (leave the room). It reports {"event":E,"value":V}: "connected",
 * "peer" with joined or left, and "failure" with media (joining failed) or disconnected.
 */
(function () {
  'use strict';
  var L = window.LivekitClient;
  var port = null, room = null, stopping = false, mic = true, camera = false;
  var remote = document.getElementById('remote');
  var local = document.getElementById('local');
  var status = document.getElementById('status');

  function send(event, value) {
    if (port) port.postMessage(JSON.stringify({ event: event, value: value || '' }));
  }

  function waiting() {
    status.textContent = room && room.remoteParticipants.size === 0 ? '친구를 기다리는 중…' : '';
  }

  function preview() {
    local.replaceChildren();
    var publication = room.localParticipant.getTrackPublication(L.Track.Source.Camera);
    if (camera && publication && publication.track) local.appendChild(publication.track.attach());
  }

  // Applies the wanted microphone and camera states; before the room is connected they wait.
  function publish() {
    if (!room || room.state !== L.ConnectionState.Connected) return Promise.resolve();
    return room.localParticipant.setMicrophoneEnabled(mic)
      .then(function () { return room.localParticipant.setCameraEnabled(camera); })
      .then(preview);
  }

  function join(message) {
    mic = message.micEnabled;
    camera = message.video;
    room = new L.Room({ adaptiveStream: true, dynacast: true });
    room.on(L.RoomEvent.TrackSubscribed, function (track) {
        (track.kind === L.Track.Kind.Video ? remote : document.body).appendChild(track.attach());
      })
      .on(L.RoomEvent.TrackUnsubscribed, function (track) {
        track.detach().forEach(function (element) { element.remove(); });
      })
      .on(L.RoomEvent.ParticipantConnected, function () { waiting(); send('peer', 'joined'); })
      .on(L.RoomEvent.ParticipantDisconnected, function () { waiting(); send('peer', 'left'); })
      .on(L.RoomEvent.Disconnected, function () { if (!stopping) send('failure', 'disconnected'); });
    room.connect(message.url, message.token)
      .then(publish)
      .then(function () { waiting(); send('connected'); })
      .catch(function () { if (!stopping) send('failure', 'media'); });
  }

  function handle(message) {
    switch (message.op) {
      case 'join': if (!room) join(message); break;
      case 'mute': case 'unmute': mic = message.op === 'unmute'; publish().catch(waiting); break;
      case 'camera-off': case 'camera-on':
        camera = message.op === 'camera-on';
        publish().catch(waiting);
        break;
      case 'stop':
        stopping = true;
        if (room) room.disconnect();
        port.close();
        port = null;
        break;
    }
  }

  window.addEventListener('message', function (event) {
    if (port || event.data !== 'photo-call' || event.ports.length !== 1) return;
    port = event.ports[0];
    port.onmessage = function (message) { handle(JSON.parse(message.data)); };
    send('channel');
  });
})();
