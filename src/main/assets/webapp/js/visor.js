// Calls into the app through the JavaScript interface "Android" (BaseWrapperBridge).
function visor(handle, msg) {
    if (window.Android) Android.jsHandler(handle, msg);
}

function entrar(form) {
    visor('onLogin', JSON.stringify({user: form.user.value, password: form.password.value}));
    return false;
}

function validarCodigo(form) {
    visor('onPromoCode', form.promo.value);
}

function abrirCabecera(el) {
    visor('openTPU', JSON.stringify({id: el.getAttribute('data-id')}));
}

// Links in the kiosk's texts open in the app (WebActivity), or in the browser with target="_blank".
document.addEventListener('click', function (e) {
    var a = e.target.closest ? e.target.closest('a[href^="http"]') : null;
    if (a && document.body.classList.contains('mosaico')) {
        e.preventDefault();
        visor('openWebLink', JSON.stringify({inBrowser: a.target === '_blank', linkUrl: a.href}));
    }
});

document.addEventListener('DOMContentLoaded', function () {
    if (window.Android) Android.onLoadFinished();
});
