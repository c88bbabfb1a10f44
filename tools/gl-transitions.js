// Writes the movie maker's transition shaders from the npm package gl-transitions (MIT; each
// shader keeps its author and licence header): for every id in src/main/assets/movie/transitions.json
// it takes the package shader named in SOURCES below, turns its uniform parameters into constants
// with the package's default values (MovieFrames sets no uniform but progress) and writes
// <assets>/movie/transitions/<id>.glsl with the package's LICENSE beside them. An id without a
// source stops the build. Usage: node gl-transitions.js <package dir> <transitions.json> <assets dir>
'use strict';
const fs = require('fs');
const path = require('path');
const [pkg, list, assets] = process.argv.slice(2);

// Transition id (as the plan stores it) → gl-transitions shader name.
const SOURCES = {
  Dissolve: 'fade', Dreamy: 'Dreamy', Morph: 'morph', Wind: 'wind', FadeBlack: 'fadecolor',
  LightLeak: 'burn', Zoom: 'SimpleZoom', Cube: 'cube', BookFlip: 'BookFlip',
  WaterDrop: 'WaterDrop', GridFlip: 'GridFlip', Kaleido: 'kaleidoscope', FilmBurn: 'FilmBurn',
  Ripple: 'ripple', Heart: 'heart',
};

// 30 → "30.0" for floats; vectors and booleans in GLSL ES constructor form.
function literal(type, value) {
  const scalar = v => (type.startsWith('i') || type === 'int') ? String(Math.round(v))
    : Number.isInteger(v) ? v.toFixed(1) : String(v);
  if (type === 'bool') return String(value);
  if (Array.isArray(value)) return type + '(' + value.map(scalar).join(', ') + ')';
  if (/vec/.test(type)) return type + '(' + scalar(value) + ')';
  return scalar(value);
}

const shaders = new Map(require(path.join(pkg, 'gl-transitions.json')).map(t => [t.name, t]));
const out = path.join(assets, 'movie', 'transitions');
fs.mkdirSync(out, { recursive: true });
fs.copyFileSync(path.join(pkg, 'LICENSE'), path.join(out, 'LICENSE'));
for (const id of Object.keys(JSON.parse(fs.readFileSync(list, 'utf8')))) {
  const shader = shaders.get(SOURCES[id]);
  if (!shader) throw new Error('no gl-transitions shader for transition ' + id);
  // "uniform T x;" takes the package's default; "uniform T x /* = v */;" (which the package's
  // index leaves out) takes v.
  const glsl = shader.glsl.replace(/uniform\s+(\w+)\s+(\w+)\s*(?:\/\*\s*=\s*(.*?)\s*\*\/)?\s*;/g,
    (all, type, name, inline) => {
      const given = shader.defaultParams[name];
      const value = given !== undefined ? literal(type, given) : inline;
      if (!value || type.startsWith('sampler')) throw new Error(id + ': no constant for ' + name);
      return 'const ' + type + ' ' + name + ' = ' + value + ';';
    });
  // A shader's own function named texture (FilmBurn's) clashes with the built-in of GLSL ES 3.00.
  fs.writeFileSync(path.join(out, id + '.glsl'), /\bvec4\s+texture\s*\(/.test(glsl)
    ? glsl.replace(/\btexture\s*\(/g, 'mixedTexture(') : glsl);
}
