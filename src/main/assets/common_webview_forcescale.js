document.querySelectorAll('meta[name=viewport]').forEach(function (meta) { meta.content = 'width=device-width, user-scalable=yes'; });
