/* On the dashboard opened with ?selectBp1=1: opens the create dialog with the selector blueprint's item selected. */
(function ($) {
    if (/[?&]selectBp1=1(&|$)/.test(window.location.search)) {
        window.CreateDialog.onOpen(function (dialog) {
            dialog.select('blueprint.selector.plugin.key:bp-item');
        });
        $(function () {
            $('#create-page-button').trigger('click');
        });
    }
}(jQuery));
