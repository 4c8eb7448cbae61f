// First script of an instrumented page, loaded at its top: notes when the page started and,
// once it has loaded, reports its timing to servlet.collector, which ForwardServlet relays to
// the collector.
var psift = { start: new Date().getTime(), end: 0, scripts: [] };

// Called around scripts rewritten by the js-instrumentation setting.
function psiftScriptStart(uri) {
  psift.scripts.push({ uri: uri, start: new Date().getTime() });
}

function psiftScriptEnd(uri) {
  for (var i = psift.scripts.length - 1; i >= 0; i--) {
    if (psift.scripts[i].uri == uri && !psift.scripts[i].end) {
      psift.scripts[i].end = new Date().getTime();
      return;
    }
  }
}

function psiftReport() {
  var now = new Date().getTime();
  var query = 'U=' + encodeURIComponent(location.href) +
    '&T=' + (now - psift.start) +
    '&P=' + ((psift.end || now) - psift.start) +
    '&S=' + psift.scripts.length;
  new Image().src = 'servlet.collector?' + query;
}

if (window.addEventListener) {
  window.addEventListener('load', psiftReport, false);
} else if (window.attachEvent) {
  window.attachEvent('onload', psiftReport);
}
