/* Titles the pages of the no-index blueprint, which are made without the editor. */
(function () {
    window.CreateDialog.onSubmit('blueprint.no.index.plugin.key:no-index-item', function (context) {
        context.title = 'Random title ' + new Date().getTime() + ' ' + Math.floor(Math.random() * 100000);
    });
}());
