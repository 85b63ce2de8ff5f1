document.getElementById('status').textContent = 'Start page loaded';
if (window.RussiaSyveroNative) window.RussiaSyveroNative.notifyAppReady();
