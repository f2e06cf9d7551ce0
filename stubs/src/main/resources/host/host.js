/* Stand-in host: the script of the pages it serves (jQuery only). Marks the page ready, fills the
   editor's body field on save, runs the sidebar's configure mode and the create dialog. */
(function ($) {
    'use strict';
    var REST = '/rest/create-dialog/1.0/';
    var ADMIN_LINK = ['Add or customise templates for the selected space', '/pages/templates2/listpagetemplates.action?key='];
    var MORE_LINK = ['Find more content you can create', '/plugins/servlet/upm/marketplace/featured?category=Blueprints'];
    var DIALOG = '<div id="create-dialog" class="aui-dialog"><h2 class="dialog-title">Create</h2>' +
        '<div class="create-dialog-body"><div id="space-select"><a id="space-select-trigger" href="#"></a>' +
        '<div id="space-select-dropdown" style="display:none"><input id="space-select-search" placeholder="Search spaces">' +
        '<ul></ul></div></div><input id="create-dialog-search" class="search-text" placeholder="Search">' +
        '<div id="parent-field" class="parent-field" style="display:none">Parent: <span id="parent-page-title"></span></div>' +
        '<ol id="create-dialog-items" class="templates loading"></ol><div id="create-dialog-wizard"></div></div>' +
        '<div class="dialog-button-panel"><a id="create-dialog-templates-link" class="button-panel-link" href="#"></a>' +
        '<button id="create-dialog-submit" class="create-dialog-create-button" disabled>Create</button>' +
        '<a id="create-dialog-cancel" class="button-panel-cancel-link" href="#">Cancel</a></div></div>';
    var dialog = null, st = null;

    function meta(name) {
        return $('meta[name="ajs-' + name + '"]').attr('content');
    }

    function close() {
        if (dialog) {
            dialog.remove();
        }
        dialog = st = null;
    }

    /** Opens the dialog; in child mode the parent is the viewed page, the space is fixed and blog items are left out. */
    function open(child) {
        close();
        var mine = st = {
            child: child, ctx: meta('space-key'), spaces: [], seq: 0, loading: true,
            parentId: meta(child ? 'page-id' : 'create-parent-id'), parentTitle: meta(child ? 'page-title' : 'create-parent-title')
        };
        dialog = $(DIALOG).appendTo('body');
        $('#parent-page-title').text(st.parentTitle || '');
        wire();
        $('#create-dialog-search').trigger('focus');
        $.getJSON(REST + 'spaces', {promotedSpaceKey: st.ctx || '', promotedSpacesLimit: 1000, otherSpacesLimit: 1000})
            .done(function (answer) {
                if (st !== mine) {
                    return;
                }
                var seen = {}, list = $('#space-select-dropdown ul');
                $.each(answer.promotedSpaces.spaces.concat(answer.otherSpaces.spaces), function (i, space) {
                    if (!seen[space.id] && (!child || space.id === st.ctx)) {
                        seen[space.id] = space;
                        st.spaces.push(space);
                    }
                });
                st.spaces.sort(function (a, b) {
                    return a.text < b.text ? -1 : a.text > b.text ? 1 : 0;
                });
                $.each(st.spaces, function (i, space) {
                    $('<li class="space-option">').attr('data-space-key', space.id).text(space.text).appendTo(list);
                });
                if (st.spaces.length) {
                    load(seen[st.ctx] ? st.ctx : st.spaces[0].id);
                } else {
                    loaded();
                }
            }).fail(function () {
                if (st === mine) {
                    loaded();
                }
            });
    }

    function loaded() {
        st.loading = false;
        $('#create-dialog-items').removeClass('loading');
        filter();
    }

    /** Selects a space and loads its items: the web items first, then the user templates. */
    function load(key) {
        var mine = st, seq = ++st.seq, space = $.grep(st.spaces, function (s) {
            return s.id === key;
        })[0];
        var link = space.admin ? ADMIN_LINK : MORE_LINK;
        st.space = key;
        st.loading = true;
        st.sel = null;
        $('#space-select-trigger').text(space.text);
        $('#create-dialog-templates-link').text(link[0]).attr('href', link[1] + (space.admin ? encodeURIComponent(key) : ''));
        var items = $('#create-dialog-items').addClass('loading').empty();
        refresh();
        $.when($.getJSON(REST + 'blueprints/web-items', {spaceKey: key}), $.getJSON(REST + 'templates', {spaceKey: key}))
            .done(function (webItems, templates) {
                if (st !== mine || seq !== st.seq) {
                    return;
                }
                $.each(webItems[0], function (i, it) {
                    it.contentType = it.contentType || 'page';
                    if (!mine.child || it.contentType !== 'blogpost') {
                        item(it).attr('data-item-module-complete-key', it.itemModuleCompleteKey).appendTo(items);
                    }
                });
                $.each(templates[0], function (i, t) {
                    item({name: t.name, templateId: t.templateId, contentType: 'page'}).attr('data-template-id', t.templateId)
                        .appendTo(items);
                });
            }).always(function () {
                if (st === mine && seq === st.seq) {
                    loaded();
                }
            });
    }

    function item(it) {
        var li = $('<li class="create-dialog-item template">').attr('data-content-type', it.contentType).data('item', it)
            .append($('<div class="item-name">').text(it.name || ''));
        return it.description ? li.append($('<div class="item-description">').text(it.description)) : li;
    }

    /** Shows the items whose name holds the search text and selects the first of them. */
    function filter() {
        var text = String($('#create-dialog-search').val() || '').toLowerCase(), first = null;
        $('#create-dialog-items li').each(function () {
            var shown = ($(this).data('item').name || '').toLowerCase().indexOf(text) >= 0;
            $(this).toggle(shown);
            first = first || (shown ? this : null);
        });
        select(first);
    }

    function select(li) {
        $('#create-dialog-items li').removeClass('selected');
        st.sel = li ? $(li).addClass('selected').data('item') : null;
        refresh();
    }

    function parentShown() {
        return !!(st.parentId && st.space === st.ctx && st.sel && st.sel.contentType === 'page');
    }

    function refresh() {
        $('#parent-field').toggle(!st.wizard && parentShown());
        $('#create-dialog-submit').prop('disabled', !st.sel || st.loading || !!st.done);
    }

    /** Creates from the selected item: its direct link, its wizard, or the editor of a blog post or page. */
    function submit() {
        var it = st && st.sel;
        if (!it || st.loading || st.done || st.wizard) {
            return;
        }
        if (it.wizard && it.wizard.length) {
            var page = it.wizard[0], wizard = $('#create-dialog-wizard').empty();
            st.wizard = true;
            $('#space-select, #create-dialog-search, #create-dialog-items').hide();
            refresh();
            wizard.append($('<h3 class="wizard-page-title">').text(page['title-key'] || it.name));
            if (page['description-header-key'] && page['description-header-link']) {
                wizard.append($('<div class="dialog-description">').append($('<a class="dialog-description-title" target="_blank">')
                    .attr('href', page['description-header-link']).text(page['description-header-key'])));
            }
            return;
        }
        var key = encodeURIComponent(st.space);
        var parent = parentShown() ? '&parentPageId=' + encodeURIComponent(st.parentId) : '';
        st.done = true;
        refresh();
        window.location.href = it.directLink || (it.contentType === 'blogpost' ? '/pages/createblogpost.action?spaceKey=' + key
            : '/pages/createpage.action?spaceKey=' + key + (it.templateId ? '&templateId=' + it.templateId : '') + parent);
    }

    function wire() {
        dialog.on('click', '#space-select-trigger', function (e) {
            e.preventDefault();
            $('#space-select-dropdown').toggle();
            $('#space-select-search').val('').trigger('input').trigger('focus');
        }).on('input', '#space-select-search', function () {
            var text = this.value.toLowerCase();
            $('.space-option').each(function () {
                $(this).toggle($(this).text().toLowerCase().indexOf(text) >= 0);
            });
        }).on('click', '.space-option', function () {
            $('#space-select-dropdown').hide();
            load($(this).attr('data-space-key'));
        }).on('input', '#create-dialog-search', filter)
            .on('click', '.create-dialog-item', function () {
                select(this);
            }).on('dblclick', '.create-dialog-item', function () {
                select(this);
                submit();
            }).on('click', '#create-dialog-submit', submit)
            .on('click', '#create-dialog-cancel', function (e) {
                e.preventDefault();
                close();
            });
    }

    /** Escape closes the dialog; Enter in it (or on the page behind it) submits, from the search the first match. */
    function keys(e) {
        if (!dialog) {
            return;
        }
        if (e.key === 'Escape') {
            close();
        } else if (e.key === 'Enter' && (e.target === document.body || $.contains(dialog[0], e.target))) {
            e.preventDefault();
            if (e.target.id === 'create-dialog-search' && e.target.value && !st.loading) {
                filter();
            }
            submit();
        }
    }

    $(function () {
        $('#editpageform').on('submit', function () {
            $('#editor-body').val($('#wysiwygTextarea').html());
        });
        $(document).on('click', '#create-page-button, #sidebar-create-child-page', function (e) {
            e.preventDefault();
            open(this.id !== 'create-page-button');
        }).on('click', '#sidebar-configure', function (e) {
            e.preventDefault();
            $('#sidebar-config').show();
        }).on('click', '#sidebar-config-done', function () {
            var nav = $('#sidebar-config input[name=nav]:checked').val() || '';
            $('body').removeClass('page-ready');
            $.post('/plugins/sidebar/options', {spaceKey: meta('space-key'), nav: nav, atl_token: meta('atl-token')})
                .always(function () {
                    $('#sidebar-config').hide();
                    $('#sidebar-create-child-page').remove();
                    if (nav === 'pages' && meta('content-type') === 'page') {
                        $('<a id="sidebar-create-child-page" href="#">Create child page</a>').appendTo('.acs-side-bar');
                    }
                    $('body').addClass('page-ready');
                });
        }).on('keydown', keys);
        $('body').addClass('page-ready');
    });
}(jQuery));
