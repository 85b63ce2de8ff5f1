/* Stand-in script of the start page; stubs/PackBuilder.java seals it into rvz_core.pak. */
document.getElementById('status').textContent = 'Start page loaded';
if (window.RussiaSyveroNative) window.RussiaSyveroNative.notifyAppReady();
