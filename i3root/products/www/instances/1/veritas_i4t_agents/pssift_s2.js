// Second script of an instrumented page, loaded at its end: notes when the page was parsed.
if (typeof psift != 'undefined') {
  psift.end = new Date().getTime();
}
