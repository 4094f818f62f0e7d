/*
 * JS side of the container's Cordova plugins. Load after cordova.js.
 * Every method is Appworks.<Feature>.<action>(success, error, arg0, arg1, ...) and calls
 * cordova.exec(success, error, '<Feature>', '<action>', [arg0, arg1, ...]).
 * Arguments, in the order the native side reads them, are noted after each action.
 */
(function (window) {
    'use strict';

    var features = {
        AWAnonymous: ['isAnonymousMode', 'getAnonymousUrl'],
        AWAppManager: ['closeActiveApp', 'getAppName', 'getAppVersion', 'shouldClearCache', 'isFirstRun',
            'resetShouldClearCache', 'setAppHasRun'],
        AWAuth: ['authenticate' /* forceReauth */, 'authobject', 'gateway', 'online', 'otdsssoticket'],
        AWBackButton: ['backButtonTap'],
        AWCache: ['setAllCacheData' /* json */, 'getAllCacheData', 'clearAllCacheData'],
        AWComponent: ['open' /* name, query, type */, 'list' /* type */, 'check' /* name, type */, 'close' /* data */],
        AWFileChooser: ['open' /* server */],
        // every AWFinder action: path, filename; quickLook: filename, {headers}, isDownload
        AWFinder: ['open', 'openDirect', 'share', 'list', 'filePathToData', 'quickLook'],
        AWGlobalization: ['getPreferredLanguage'],
        AWHeaderBar: ['setHeader' /* config */, 'getHeader', 'setHeaderButtons' /* buttons */, 'maskHeader' /* status */],
        AWLauncher: ['getLaunchURL', 'clearLaunchURL', 'getLaunchData', 'clearLaunchData', 'getCustomScheme',
            'registerListener'],
        AWMenu: ['push' /* commands */, 'receive', 'showMenu'],
        // secure is a boolean; list: dir, secure; moveImport: name, dir, secure; exists, isOpen, remove,
        // removeDirectory, read, open, edit, share, quicklook: path, secure; rename: old, new, secure;
        // copy, move: src, srcSecure, dest, destSecure; download: url, path, headers, secure;
        // upload: path, url, bodyName, formParams, headers, secure
        AWMobileFileSystem: ['list', 'listImports', 'moveImport', 'exists', 'isOpen', 'rename', 'copy', 'move',
            'remove', 'removeDirectory', 'read', 'download', 'upload', 'open', 'edit', 'share', 'quicklook'],
        AWNotificationManager: ['enablePushNotifications' /* includeSeqNo */, 'disablePushNotifications',
            'getPushNotifications' /* includeSeqNo */, 'getOpeningNotification' /* includeSeqNo */, 'openListener',
            'removeNotification' /* seqNo */, 'registerForTopic' /* topic */, 'unregisterFromTopic' /* topic */,
            'createClientNotification' /* title, body, iconUrl, seconds */, 'removeClientNotification' /* id */,
            'removeAllClientNotifications'],
        AWPage: ['setPageUrl' /* url */, 'showModalExternalWebView' /* url, title, buttonTitle, options */,
            'showModalAppWebView' /* url, title, buttonTitle */, 'setModalAppWebViewActionCallback' /* title */,
            'closeModalAppWebView', 'video' /* url */],
        AWQRCodeReader: ['scan', 'barcode' /* multiple, timeout, finishTitle, cancelTitle */],
        // object: an object name; fields, conditions, select: arrays; field, values, params, sort: objects
        AWRealm: ['start_realm', 'get_all_object_names', 'object_exists' /* object */, 'create_object' /* object */,
            'add_field' /* object, field */, 'add_fields' /* object, fields */, 'describe_object' /* object */,
            'object_has_field' /* object, name */, 'get_field_type' /* object, name */, 'insert' /* object, values */,
            'remove_all' /* object */, 'remove' /* object, conditions */, 'select' /* object, select, sort */,
            'update' /* object, params, conditions */],
        AWScanner: ['scanDocument' /* resultType */],
        // store: the FileTransfer download arguments (source, target, ...)
        AWSecureStorage: ['store', 'retrieve' /* path */, 'removeFile' /* path */, 'fileExistsAtPath' /* path */],
        AWShake: ['enableShake', 'disableShake'],
        AWSharedDocumentProvider: ['containerForCurrentApp']
    };

    function forward(feature, action) {
        return function (success, error) {
            window.cordova.exec(success, error, feature, action, Array.prototype.slice.call(arguments, 2));
        };
    }

    var api = {};
    Object.keys(features).forEach(function (feature) {
        var plugin = api[feature] = {};
        features[feature].forEach(function (action) {
            plugin[action] = forward(feature, action);
        });
    });
    window.Appworks = api;
})(window);
