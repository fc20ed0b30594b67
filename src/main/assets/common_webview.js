(function () {
    if (window.__webview__) {
        return;
    }
    var touched = null;
    document.addEventListener('touchstart', function (e) {
        touched = e.target;
    }, true);
    document.addEventListener('mousedown', function (e) {
        touched = e.target;
    }, true);
    function urls(selector) {
        var list = [];
        var nodes = document.querySelectorAll(selector);
        for (var i = 0; i < nodes.length; i++) {
            var url = nodes[i].currentSrc || nodes[i].src;
            if (url) {
                list.push({url: url});
            }
        }
        return list;
    }
    window.__webview__ = {
        getTouchDom: function () {
            if (!touched) {
                return null;
            }
            var link = touched.closest ? touched.closest('a') : null;
            return {
                tagName: touched.tagName,
                id: touched.id,
                className: typeof touched.className === 'string' ? touched.className : '',
                href: link ? link.href : (touched.href || null),
                src: touched.currentSrc || touched.src || null,
                text: (touched.innerText || touched.textContent || '').substring(0, 500)
            };
        },
        extractMedia: function () {
            window.__native__.onMediaExtract(JSON.stringify({
                videoArray: urls('video, video source'),
                imageArray: urls('img'),
                audioArray: urls('audio, audio source')
            }));
        }
    };
})();
