// Injected into the console's second-screen page when the page sends
// scepsapp2ndscreenex://initialize (SecondScreenActivity). The app fills in the four placeholders
// first: whether the console's system settings and the server's address are given, then their
// assignments.
(function () {
    var ex = window.scePsApp2ndScreenEx = window.scePsApp2ndScreenEx || {};
    ex.isSystemServiceParamAvailable = %s0;
    ex.isServerParamAvailable = %s1;
    %s2
    %s3
    // The app answers a command by calling ex.setResultForX('result'); a page that has not set
    // its own function gets the result through ex.onResult(name, result).
    ['setResultForIsValidUri', 'setResultForTakePicture', 'setResultForTakePicture2',
        'setResultForSelectPhoto', 'setResultForSelectPhoto2'].forEach(function (name) {
        if (typeof ex[name] !== 'function') {
            ex[name] = function (result) {
                if (typeof ex.onResult === 'function') {
                    ex.onResult(name, result);
                }
            };
        }
    });
    if (typeof ex.onInitialize === 'function') {
        ex.onInitialize();
    }
})();
