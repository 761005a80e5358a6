/*
 * Stand-in for Cordova's own cordova.js: no page script runs under Robolectric, the host here. It
 * carries the build fingerprint that CryptoHelper reads as the second key piece.
 */
var build = {};
build.fingerprint = "10db0bd0202510d96bd24de2";
