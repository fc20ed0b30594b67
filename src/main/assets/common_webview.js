(function () {
    if (window.__webview__) {
        return;
    }
    var touched = null;
    document.addEventListener('touchstart', function (e) {
        touched = e.target;
    }, true);
    window.__webview__ = {
        getTouchDom: function () {
            if (!touched) {
                return null;
            }
            var link = touched.closest('a');
            return {
                tagName: touched.tagName,
                href: link ? link.href : null,
                src: touched.currentSrc || touched.src || null,
                text: (touched.innerText || '').substring(0, 500)
            };
        }
    };
})();
