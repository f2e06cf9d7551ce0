/* Stand-in host: the script of the pages it serves (jQuery only). Marks the page ready, fills the
   editor's body field on save, runs the sidebar (configure mode, collapse, index popup) and the create
   dialog with its blueprint wizards, the create-space dialog and its welcome dialog, and the actions of
   the templates pages. */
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
        '<button id="create-dialog-back" style="display:none">Back</button>' +
        '<button id="create-dialog-submit" class="create-dialog-create-button" disabled>Create</button>' +
        '<a id="create-dialog-cancel" class="button-panel-cancel-link" href="#">Cancel</a></div></div>';
    var SPACE_DIALOG = '<div id="create-dialog" class="aui-dialog create-space-dialog"><h2 class="dialog-title">Create space</h2>' +
        '<div class="create-dialog-body"><ol id="create-dialog-items" class="templates loading"></ol><div id="create-space-form"></div></div>' +
        '<div class="dialog-button-panel"><button id="create-dialog-back" style="display:none">Back</button>' +
        '<button id="create-dialog-submit" disabled>Next</button><a id="create-dialog-cancel" href="#">Cancel</a></div></div>';
    var SPACE_FORM = '<div class="field-group"><label>Space name</label><input name="name" id="space-name"><div class="error"></div></div>' +
        '<div class="field-group"><label>Space key</label><input name="spaceKey" id="space-key"><div class="error"></div>' +
        '<span class="aui-icon aui-iconfont-help"></span></div><div class="field-group"><label>' +
        '<input type="checkbox" name="private" id="space-private"> Only I can view</label></div>';
    var PERSONAL_FORM = '<div id="create-space-personal-form">A space of your own to share your work, news and ideas.</div>';
    var WELCOME = '<div id="welcome-to-spaces-dialog" class="aui-dialog"><h2>Welcome to spaces</h2><p>Spaces are where your ' +
        'team keeps its pages.</p><div class="dialog-button-panel"><button id="welcome-create-button">Create</button>' +
        '<a id="welcome-close" href="#">Close</a></div></div>';
    var dialog = null, st = null, sp = null, welcome = false;

    function meta(name) {
        return $('meta[name="ajs-' + name + '"]').attr('content');
    }

    function close() {
        if (dialog) {
            dialog.remove();
        }
        $('#aui-tooltip, #welcome-to-spaces-dialog').remove();
        dialog = st = sp = null;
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
        dnLoaded();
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
                    item({name: t.name, templateId: t.templateId, contentType: 'page', promoted: t.promoted}).attr('data-template-id', t.templateId)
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
            var shown = ($(this).data('item').name || '').toLowerCase().indexOf(text) >= 0 && dnShown($(this).data('item'));
            $(this).toggle(shown);
            first = first || (shown ? this : null);
        });
        select(first);
        dnRender();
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

    /**
     * Creates from the selected item: its direct link, its wizard (or the wizard's next page), the page
     * of a view-result blueprint at once, or the editor of a blog post or page.
     */
    function submit() {
        if (sp) {
            return spSubmit();
        }
        var it = st && st.sel;
        if (!it || st.loading || st.done) {
            return;
        }
        if (st.wizard) {
            return next();
        }
        dnUse(it);
        if (!it.directLink && it.wizard && it.wizard.length) {
            return wizard(it);
        }
        if (!it.directLink && it.createResult === 'view') {
            return create({});
        }
        var key = encodeURIComponent(st.space);
        var parent = parentShown() ? '&parentPageId=' + encodeURIComponent(st.parentId) : '';
        st.done = true;
        refresh();
        window.location.href = it.directLink || (it.contentType === 'blogpost' ? '/pages/createblogpost.action?spaceKey=' + key
            : '/pages/createpage.action?spaceKey=' + key + (it.templateId ? '&templateId=' + it.templateId : '') + parent);
    }

    /** Shows the item's wizard: every page rendered from its declaration, the How-to-Use ones left out when skipped. */
    function wizard(it) {
        var box = $('#create-dialog-wizard').empty(), first = true;
        st.wizard = true;
        st.page = -1;
        $.each(it.wizard, function (i, page) {
            var howTo = page['how-to-use'] === 'true', div = $('<div class="wizard-page">').attr('data-page-id', page.id || i)
                .toggleClass('how-to-use', howTo).hide().appendTo(box);
            div.append($('<h3 class="wizard-page-title">').text(page['title-key'] || it.name));
            if (page['description-header-key'] && page['description-header-link']) {
                div.append($('<div class="dialog-description">').append($('<a class="dialog-description-title" target="_blank">')
                    .attr('href', page['description-header-link']).text(page['description-header-key'])));
            }
            if (page.text) {
                div.append($('<p>').text(page.text));
            }
            if (howTo && first) {
                first = false;
                div.append($('<p>').append($('<span class="how-to-use-blueprint-key">').text(it.blueprintModuleCompleteKey)))
                    .append('<label><input type="checkbox" id="how-to-use-skip"> Don\'t show this next time</label>');
            }
            $.each((page.fields || '').split(/\s+/), function (j, field) {
                var input = field === 'template' ? $('<select>') : field ? $('<input>') : null;
                if (input) {
                    $.each(field === 'template' ? it.templates || [] : [], function (k, t) {
                        $('<option>').val(t.key).text(t.name).appendTo(input);
                    });
                    div.append($('<label class="wizard-field">').text(field.charAt(0).toUpperCase() + field.slice(1) + ' ')
                        .append(input.attr({id: 'wizard-' + field, name: field})));
                }
            });
            if (st.page < 0 && !(howTo && it.howToUseSkipped)) {
                st.page = i;
            }
        });
        $('#space-select, #create-dialog-search, #create-dialog-items, #parent-field').hide();
        $('#create-dialog-back').show();
        show(Math.max(st.page, 0));
    }

    function show(n) {
        var pages = $('#create-dialog-wizard .wizard-page').hide(), page = pages.eq(n).show();
        st.page = n;
        $('#create-dialog-submit').text(n < pages.length - 1 || page.hasClass('how-to-use') ? 'Next' : 'Create');
        page.find(':input:visible').first().trigger('focus');
    }

    /** Moves the wizard one page on, remembering a ticked skip box; on the last page creates from the form. */
    function next() {
        var pages = $('#create-dialog-wizard .wizard-page'), context = {};
        if (pages.eq(st.page).find('#how-to-use-skip:checked').length) {
            $.post(REST + 'blueprints/skip-how-to-use?blueprintKey=' + encodeURIComponent(st.sel.blueprintModuleCompleteKey));
        }
        if (st.page < pages.length - 1) {
            return show(st.page + 1);
        }
        pages.find(':input[name]').each(function () {
            context[this.name] = $(this).val();
        });
        create(context);
    }

    /** Back from the wizard to the item list, the first item selected. */
    function back() {
        st.wizard = false;
        $('#create-dialog-wizard').empty();
        $('#create-dialog-back').hide();
        $('#create-dialog-submit').text('Create');
        $('#space-select, #create-dialog-search, #create-dialog-items').show();
        $('#create-dialog-search').val('');
        filter();
    }

    /** Makes the page (view-result blueprints) or the draft to edit from the selected blueprint and goes there. */
    function create(context) {
        var it = st.sel, view = it.createResult === 'view';
        dnHooks(it, context);
        st.done = true;
        refresh();
        $('#create-dialog .aui-message.error').remove();
        $.ajax({
            url: REST + 'content-blueprints/' + (view ? 'create-content' : 'create-draft'), type: 'POST', dataType: 'json',
            contentType: 'application/json', data: JSON.stringify({
                spaceKey: st.space, moduleCompleteKey: it.blueprintModuleCompleteKey, context: context,
                parentPageId: parentShown() ? Number(st.parentId) : 0
            })
        }).done(function (answer) {
            window.location.href = view ? answer.url + '&createdFromBlueprint=true'
                : '/pages/createpage.action?draftId=' + answer.draftId;
        }).fail(function (xhr) {
            st.done = false;
            refresh();
            $('<div class="aui-message error">').text(xhr.responseText || 'The page could not be created.')
                .prependTo('.create-dialog-body');
        });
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
            .on('click', '#create-dialog-back', back)
            .on('click', '#create-dialog-cancel', function (e) {
                e.preventDefault();
                close();
            });
    }

    /* The create dialog's promoted items with "show more", discover new (flags, banner, filter,
       dismiss), the plugin scripts of the "create-dialog" context with their CreateDialog API, and the
       dashboard's direct link (?createDialogSpaceKey=K&createDialogBlueprintKey=B). */
    var dn = {submit: {}, open: [], scripts: null};
    window.CreateDialog = {
        onSubmit: function (itemKey, fn) {
            (dn.submit[itemKey] = dn.submit[itemKey] || []).push(fn);
        },
        onOpen: function (fn) {
            dn.open.push(fn);
        }
    };

    /**
     * After items load: new flags, whether promotions apply, the banner's state, then plugin hooks and the
     * item wanted (by the direct link, or by a macro button in its space), submitted.
     */
    function dnLoaded() {
        var mine = st, seq = st.seq, user = meta('remote-user');
        st.restrict = st.more = false;
        $('#create-dialog-items li').each(function () {
            var it = $(this).data('item');
            st.restrict = st.restrict || !!it.promoted;
            if (it.isNew && user) {
                $(this).addClass('new').append('<span class="new-lozenge">New</span>');
            }
        });
        if (!$('#discover-new-banner').length) {
            $('#create-dialog-items').before('<div id="discover-new-banner" style="display:none"><a id="discover-new-link" href="#"></a> ' +
                '<a id="discover-new-dismiss" href="#">Dismiss</a></div>')
                .after('<a id="create-dialog-show-more" href="#" style="display:none">Show more</a>');
        }
        if (user && st.dismissed === undefined) {
            st.dismissed = true;
            $.getJSON(REST + 'discover').done(function (answer) {
                if (st === mine) {
                    st.dismissed = answer.dismissed;
                    dnRender();
                }
            });
        }
        function hooks() {
            if (st !== mine || seq !== st.seq) {
                return;
            }
            $.each(dn.open, function (i, fn) {
                fn({select: function (key) {
                    dnSelect(function (it) {
                        return it.itemModuleCompleteKey === key;
                    });
                }});
            });
            var want = st.want;
            st.want = null;
            if (want && (!want.space || want.space === st.space) && dnSelect(function (it) {
                return it.blueprintModuleCompleteKey === want.blueprint;
            })) {
                submit();
                $('#wizard-title').val(want.title || '');
            }
        }
        $.when(dn.scripts).then(hooks, hooks);
    }

    /** Whether the item is listed: new ones only while the filter is on, else promoted ones only until "show more". */
    function dnShown(it) {
        return st.dnFilter ? !!it.isNew : !st.restrict || st.more || !!it.promoted;
    }

    function dnRender() {
        var n = $('#create-dialog-items li.new').length;
        $('#discover-new-banner').toggle(!!meta('remote-user') && !st.dismissed && n > 0 && !st.wizard);
        $('#discover-new-link').text(st.dnFilter ? 'Show all' : n + (n === 1 ? ' new item' : ' new items'));
        $('#create-dialog-show-more').toggle(!!st.restrict && !st.more && !st.dnFilter && !st.wizard);
    }

    /** Selects the first item that matches, every item listed. */
    function dnSelect(match) {
        var li = $('#create-dialog-items li').filter(function () {
            return match($(this).data('item'));
        }).first();
        if (li.length) {
            st.more = true;
            st.dnFilter = false;
            $('#create-dialog-search').val('');
            filter();
            select(li[0]);
        }
        return li.length > 0;
    }

    /** On submitting an item: it is no longer new for the user. */
    function dnUse(it) {
        $('#discover-new-banner, #create-dialog-show-more').hide();
        if (it.isNew && meta('remote-user')) {
            it.isNew = false;
            $('#create-dialog-items li.selected').removeClass('new').find('.new-lozenge').remove();
            var url = REST + 'discover/used?itemKey=' + encodeURIComponent(it.itemModuleCompleteKey);
            if (!(navigator.sendBeacon && navigator.sendBeacon(url))) {
                $.post(url);
            }
        }
    }

    /** The plugins' onSubmit hooks of the item, which may fill the context. */
    function dnHooks(it, context) {
        $.each(dn.submit[it.itemModuleCompleteKey] || [], function (i, fn) {
            fn(context);
        });
    }

    $(document).on('click', '#create-dialog-show-more', function (e) {
        e.preventDefault();
        st.more = true;
        $.post(REST + 'discover/show-more?spaceKey=' + encodeURIComponent(st.space));
        filter();
    }).on('click', '#discover-new-link', function (e) {
        e.preventDefault();
        st.dnFilter = !st.dnFilter;
        filter();
    }).on('click', '#discover-new-dismiss', function (e) {
        e.preventDefault();
        st.dismissed = true;
        st.dnFilter = false;
        $.post(REST + 'discover/dismiss');
        filter();
    });

    $(function () {
        var query = new URLSearchParams(window.location.search), key = query.get('createDialogSpaceKey'),
            blueprint = query.get('createDialogBlueprintKey');
        if ($('#header').length) {
            dn.scripts = $.getJSON(REST + 'web-resources').then(function (urls) {
                return $.when.apply($, $.map(urls, function (url) {
                    return $.ajax({url: url, dataType: 'script', cache: true});
                }));
            });
        }
        if (key && blueprint && $('#create-page-button').length) {
            open(false);
            st.ctx = key;
            st.want = {blueprint: blueprint};
        }
    });

    /** Opens the create-space dialog: its items (blank space first), or straight on the personal space form. */
    function openSpace(personal) {
        close();
        var mine = sp = {n: 0}, list;
        dialog = $(SPACE_DIALOG).appendTo('body');
        list = $('#create-dialog-items');
        dialog.on('click', '.create-dialog-item', function () {
            spSelect(this);
        }).on('dblclick', '.create-dialog-item', function () {
            spSelect(this);
            spSubmit();
        }).on('click', '#create-dialog-submit', spSubmit)
            .on('click', '#create-dialog-back', function () {
                spForm(null);
            }).on('click', '#create-dialog-cancel', function (e) {
                e.preventDefault();
                close();
            }).on('input', '#space-name, #space-key', function () {
                if (this.id === 'space-key') {
                    sp.typed = !!this.value;
                } else if (!sp.typed) {
                    $('#space-key').val(suggestKey(this.value));
                }
                checkKey();
            }).on('mouseenter', '.aui-iconfont-help', function () {
                var at = $(this).offset();
                $('#aui-tooltip').remove();
                $('<div id="aui-tooltip">').text('This unique key is used in your space URL')
                    .css({top: at.top + $(this).outerHeight() + 4, left: at.left}).appendTo('body');
            }).on('mouseleave', '.aui-iconfont-help', function () {
                $('#aui-tooltip').remove();
            });
        spForm(personal ? 'personal' : null);
        $.getJSON(REST + 'space-blueprints/web-items').done(function (items) {
            $.each(sp === mine ? items : [], function (i, it) {
                $('<li class="create-dialog-item">').attr('data-item-module-complete-key', it.itemModuleCompleteKey).data('item', it)
                    .append($('<div class="item-name">').text(it.name || ''), $('<div class="item-description">').text(it.description || ''))
                    .appendTo(list);
            });
        }).always(function () {
            if (sp === mine) {
                list.removeClass('loading');
                spSelect(list.children()[0]);
            }
        });
    }

    function spSelect(li) {
        $('#create-dialog-items li').removeClass('selected');
        sp.sel = li ? $(li).addClass('selected').data('item') : null;
        spRefresh();
    }

    /** Shows the space form ('space'), the personal space form ('personal') or the item list (null). */
    function spForm(form) {
        $.extend(sp, {form: form, typed: false, keyError: '', pending: false, n: sp.n + 1});
        $('#create-space-form').html(form === 'space' ? SPACE_FORM : form ? PERSONAL_FORM : '');
        $('#create-dialog .dialog-title').text(form === 'personal' ? 'Create a personal space' : 'Create space');
        spRefresh();
        $('#space-name').trigger('focus');
    }

    function spRefresh() {
        var form = sp.form, valid = form !== 'space' || !!($.trim($('#space-name').val()) && $('#space-key').val()
            && !sp.keyError && !sp.pending);
        $('#create-dialog-items').toggle(!form);
        $('#create-dialog-back').toggle(!!form);
        $('#create-dialog-submit').text(form ? 'Create' : 'Next').prop('disabled', !!sp.busy || !(form ? valid : sp.sel));
    }

    /** Several words: their initials; one word: it, letters and digits only; upper case. */
    function suggestKey(name) {
        var words = $.grep($.trim(name).split(/\s+/), Boolean);
        return (words.length > 1 ? $.map(words, function (w) {
            return w.charAt(0);
        }).join('') : words.join('')).replace(/[^A-Za-z0-9]/g, '').toUpperCase();
    }

    function keyError(text) {
        sp.keyError = text;
        $('#space-key').nextAll('div.error').first().text(text).toggle(!!text);
        spRefresh();
    }

    /** Checks the key: its characters, then whether a space has it (asking the host). */
    function checkKey() {
        var mine = sp, n = ++sp.n, key = $('#space-key').val();
        var bad = key && !/^[A-Za-z0-9]+$/.test(key) ? 'Space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)' : '';
        sp.pending = !!key && !bad;
        keyError(bad);
        if (sp.pending) {
            $.getJSON('/rest/api/space', {spaceKey: key}).always(function (answer) {
                if (sp === mine && n === sp.n) {
                    sp.pending = false;
                    keyError(answer && answer.size ? 'A space with this space key already exists.' : '');
                }
            });
        }
    }

    /** Next on the item list shows the item's form; Create on a form makes the space and goes to its home page. */
    function spSubmit() {
        if (!sp || $('#create-dialog-submit').prop('disabled')) {
            return;
        }
        var mine = sp, it = sp.sel, personal = sp.form === 'personal';
        if (!sp.form) {
            return spForm(/:create-personal-space-item$/.test(it.itemModuleCompleteKey) ? 'personal' : 'space');
        }
        sp.busy = true;
        spRefresh();
        $.ajax(personal ? {url: REST + 'space-blueprints/create-personal-space', type: 'POST', dataType: 'json'} : {
            url: REST + 'space-blueprints/create-space', type: 'POST', dataType: 'json', contentType: 'application/json',
            data: JSON.stringify({spaceKey: $('#space-key').val(), name: $.trim($('#space-name').val()), description: '',
                spaceBlueprintId: it.contentBlueprintId, context: {'private': $('#space-private').prop('checked')}})
        }).done(function (answer) {
            window.location.href = '/display/' + encodeURIComponent(answer.key);
        }).fail(function (xhr) {
            if (sp === mine) {
                sp.busy = false;
                var text = xhr.responseText || 'The space could not be created.';
                if (personal) {
                    $('#create-space-form').append($('<div class="aui-message error">').text(text));
                    spRefresh();
                } else {
                    keyError(text);
                }
            }
        });
    }

    /** A create-space entry: the welcome dialog while it is due, else the create-space dialog. */
    function createSpace(e) {
        e.preventDefault();
        $('#space-menu').hide();
        if (welcome) {
            close();
            $(WELCOME).appendTo('body');
        } else {
            openSpace(false);
        }
    }

    /** Enables or disables the blueprints (REST module state; in the page's space on a space page), then reloads. */
    function modules(rows, enable) {
        var left = rows.length + 1, space = $('#templates-page').attr('data-scope') === 'space'
            ? '?spaceKey=' + encodeURIComponent(meta('space-key')) : '';
        function done() {
            if (--left === 0) {
                window.location.reload();
            }
        }
        rows.each(function () {
            $.ajax({url: REST + 'modules/' + $(this).attr('data-blueprint-id') + space, type: enable ? 'PUT' : 'DELETE'}).always(done);
        });
        done();
    }

    /** The index popup after a create from a blueprint: below the blueprint's sidebar entry, or the shortcuts when collapsed. */
    function popup() {
        var key = meta('index-popup-key'), entry = $('li.blueprint').filter(function () {
            return $(this).hasClass(key);
        });
        if (meta('index-popup')) {
            $('<div id="blueprintIndexSidebarPopup" class="aui-inline-dialog">').text(meta('index-popup') + ' ')
                .append('<button id="dismiss-index-popup">Got it</button>')
                .appendTo($('body').hasClass('sidebar-collapsed') || !entry.length
                    ? '.acs-nav-sections .quick-links-section' : entry);
        }
    }

    /**
     * Escape closes the dialog; Enter in it (or on the page behind it) submits, from the search the first
     * match. Outside inputs, [ collapses or expands the sidebar and e hides the index popup.
     */
    function keys(e) {
        if (!dialog && !$(e.target).is(':input, [contenteditable]') && !e.ctrlKey && !e.metaKey && !e.altKey) {
            if (e.key === '[') {
                $('body').toggleClass('sidebar-collapsed');
                localStorage.setItem('sidebar-collapsed', $('body').hasClass('sidebar-collapsed'));
            } else if (e.key === 'e') {
                $('#blueprintIndexSidebarPopup').hide();
            }
        }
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
        $('#editpageform, #templateform').on('submit', function () {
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
        }).on('click', '#dismiss-index-popup', function () {
            $('#blueprintIndexSidebarPopup').hide();
        }).on('click', '#space-menu-link', function (e) {
            e.preventDefault();
            $('#space-menu').toggle();
        }).on('click', '#create-space-header, #create-space-button, #addSpaceLink', createSpace)
            .on('click', '#add-personal-space-link', function (e) {
                e.preventDefault();
                openSpace(true);
            }).on('click', '#welcome-create-button', function () {
                welcome = false;
                $.post(REST + 'space-blueprints/welcomed');
                openSpace(false);
            }).on('click', '#welcome-close', function (e) {
                e.preventDefault();
                $('#welcome-to-spaces-dialog').remove();
            }).on('click', '#templates-page .blueprint-enable, #templates-page .blueprint-disable', function (e) {
                e.preventDefault();
                modules($(this).closest('[data-blueprint-id]'), $(this).hasClass('blueprint-enable'));
            }).on('click', '#blueprints-enable-all, #blueprints-disable-all, #space-blueprints-enable-all, #space-blueprints-disable-all',
                function (e) {
                    e.preventDefault();
                    modules($(this).parent().find('[data-blueprint-id]'), /enable/.test(this.id));
                }).on('click', '#templates-page .promote-link, #templates-page .demote-link', function (e) {
                e.preventDefault();
                var row = $(this).closest('[data-template-id], [data-blueprint-key]');
                $.post('/pages/templates2/dopromote.action', {key: meta('space-key'), promote: $(this).hasClass('promote-link'),
                    item: row.attr('data-template-id') || row.attr('data-blueprint-key'), atl_token: meta('atl-token')})
                    .always(function () {
                        window.location.reload();
                    });
            }).on('keydown', keys);
        welcome = meta('space-welcome') === 'true';
        $('body').toggleClass('sidebar-collapsed', localStorage.getItem('sidebar-collapsed') === 'true');
        popup();
        $('body').addClass('page-ready');
    });
    /* The editor's macro browser and the create-from-template macro form; the macro's button on page views. */
    var MACROS = [{name: 'create-from-template', title: 'Create from template', keywords: 'template blueprint create button page'}];
    var macro = null;

    function macroClose() {
        $('#macro-browser-dialog, #macro-form-dialog').remove();
        macro = null;
    }

    /** Lists the macros whose name, title or keywords hold the text; those whose name or title does first. */
    function macroList(text) {
        var words = $.trim(text || '').toLowerCase(), list = $('#macro-browser-results').empty(), hits = [];
        $.each(MACROS, function (i, m) {
            var named = (m.name + ' ' + m.title).toLowerCase().indexOf(words) >= 0;
            if (named || m.keywords.indexOf(words) >= 0) {
                hits[named ? 'unshift' : 'push'](m);
            }
        });
        $.each(hits, function (i, m) {
            $('<li class="macro-list-item">').attr('data-macro-name', m.name).text(m.title).appendTo(list);
        });
    }

    function macroBrowser() {
        macroClose();
        $('<div id="macro-browser-dialog" class="aui-dialog"><h2 class="dialog-title">Select macro</h2>' +
            '<input id="macro-browser-search" placeholder="Search"><ul id="macro-browser-results"></ul>' +
            '<a id="macro-browser-cancel" href="#">Cancel</a></div>').appendTo('body');
        macroList('');
        $('#macro-browser-search').trigger('focus');
    }

    /** The form of the create-from-template macro, on the editor's space. */
    function macroForm() {
        macroClose();
        macro = {seq: 0, chosen: null};
        $('<div id="macro-form-dialog" class="aui-dialog"><h2 class="dialog-title">Create from template</h2>' +
            '<form id="create-from-template-macro-form"><label>Space key <input id="macro-param-spaceKey" name="spaceKey"></label>' +
            '<label>Template <select id="macro-param-template" name="template"></select></label>' +
            '<label>Title <input id="macro-param-title" name="title"></label>' +
            '<button id="macro-insert" type="button">Insert</button> <a id="macro-cancel" href="#">Cancel</a></form></div>')
            .appendTo('body');
        $('#macro-param-spaceKey').val(meta('space-key') || '');
        macroTemplates();
    }

    /** Loads the templates of the form's space, keeping the chosen one (else the selected one) when listed. */
    function macroTemplates() {
        var mine = macro, seq = mine && ++mine.seq, select = $('#macro-param-template').addClass('loading');
        if (!mine) {
            return;
        }
        $.getJSON(REST + 'create-from-template/templates', {spaceKey: $.trim($('#macro-param-spaceKey').val())})
            .always(function (list) {
                if (macro !== mine || seq !== mine.seq) {
                    return;
                }
                var want = mine.chosen || select.val();
                select.empty();
                $.each($.isArray(list) ? list : [], function (i, t) {
                    $('<option>').val(t.value).attr('data-template-uuid', t.uuid || null).text(t.name).appendTo(select);
                });
                if (select.find('option').filter(function () {
                    return this.value === want;
                }).length) {
                    select.val(want);
                }
                select.removeClass('loading');
            });
    }

    /** Puts the macro's storage into the editor body. */
    function macroInsert() {
        var value = String($('#macro-param-template').val() || ''), at = value.indexOf(':'), html = '';
        $.each([[value.slice(0, at) === 'template' ? 'templateId' : 'blueprintModuleCompleteKey', value.slice(at + 1)],
            ['title', $('#macro-param-title').val()], ['spaceKey', $.trim($('#macro-param-spaceKey').val())]], function (i, p) {
            html += p[1] ? '<ac:parameter ac:name="' + p[0] + '">' + $('<div>').text(p[1]).html() + '</ac:parameter>' : '';
        });
        $('#wysiwygTextarea').append('<ac:structured-macro ac:name="create-from-template">' + html + '</ac:structured-macro>');
        macroClose();
    }

    function flag(text) {
        $('<div class="aui-flag error">').text(text).appendTo('body');
    }

    /**
     * The macro's button: a user template opens the editor of a new page; a blueprint that makes its page at
     * once makes it and shows it; another opens the create dialog on the blueprint's item, submitted, the
     * wizard's title prefilled.
     */
    function macroButton(e) {
        var b = $(this), space = b.attr('data-space-key'), title = b.attr('data-title') || '', parent = b.attr('data-parent-id') || '';
        e.preventDefault();
        if (b.prop('disabled') || b.hasClass('busy')) {
            return;
        }
        if (b.attr('data-template-id')) {
            window.location.href = '/pages/createpage.action?spaceKey=' + encodeURIComponent(space) + '&templateId=' +
                encodeURIComponent(b.attr('data-template-id')) + (parent ? '&parentPageId=' + parent : '') + '&title=' + encodeURIComponent(title);
        } else if (b.attr('data-create-result') === 'view') {
            b.addClass('busy');
            $.ajax({url: REST + 'content-blueprints/create-content', type: 'POST', dataType: 'json', contentType: 'application/json',
                data: JSON.stringify({spaceKey: space, moduleCompleteKey: b.attr('data-blueprint-key'),
                    context: title ? {title: title} : {}, parentPageId: Number(parent) || 0})
            }).done(function (answer) {
                window.location.href = answer.url;
            }).fail(function (xhr) {
                b.removeClass('busy');
                flag(xhr.responseText || 'The page could not be created.');
            });
        } else {
            macroDialog(space, b.attr('data-blueprint-key'), title, parent);
        }
    }

    function macroDialog(space, blueprint, title, parent) {
        open(false);
        st.ctx = space;
        st.parentId = parent || null;
        st.want = {blueprint: blueprint, space: space, title: title};
    }

    $(document).on('click', '#rte-button-insert-macro', function (e) {
        e.preventDefault();
        macroBrowser();
    }).on('input', '#macro-browser-search', function () {
        macroList(this.value);
    }).on('click', '#macro-browser-results .macro-list-item', macroForm)
        .on('input change', '#macro-param-spaceKey', macroTemplates)
        .on('change', '#macro-param-template', function () {
            macro.chosen = this.value;
        }).on('click', '#macro-insert', macroInsert)
        .on('click', '#macro-browser-cancel, #macro-cancel', function (e) {
            e.preventDefault();
            macroClose();
        }).on('click', '.create-from-template-button', macroButton);
}(jQuery));
