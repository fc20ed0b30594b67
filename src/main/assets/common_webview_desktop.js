document.querySelectorAll('meta[name=viewport]').forEach(function (meta) { meta.content = 'width=1024'; });
