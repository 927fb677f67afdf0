/*
 * Stand-in for the renderer's DOM binding, page side (run by org.eclipse.swt.browser.IEDomBinding
 * on every completed load, before textrange.js). window.__ie keeps the page objects Java holds
 * under ids, runs the listeners Java adds, and adds what IE had and WebKit lacks.
 */
(function () {
	var ie = window.__ie;
	if (!ie) {
		var ids = new Map(), fns = [], events = [];
		ie = window.__ie = {
			o: [null],
			eat: {},
			// A page value as Java reads it: objects become [id, kind].
			out: function (v) {
				if (v === undefined || v === null || typeof v != 'object' && typeof v != 'function')
					return v === undefined ? null : v;
				var id = ids.get(v);
				if (!id)
					ids.set(v, id = ie.o.push(v) - 1);
				return [id, v.__ieKind || (v.nodeType ? '#' + v.nodeType
						+ (v.nodeType == 1 ? v.tagName.toUpperCase() : '') : Object.prototype.toString.call(v).slice(8, -1))];
			},
			// Adds (on) or removes the page listener of Java listener lid; it keeps the event (the
			// last 256) and queues it for Java.
			listen: function (target, type, lid, capture, on) {
				var f = fns[lid] || (fns[lid] = function (e) {
					if (!ids.has(e) && events.push(e) > 256) {
						var old = events.shift();
						delete ie.o[ids.get(old)];
						ids.delete(old);
					}
					if (window.__ieEvent)
						__ieEvent(lid, ie.out(e));
				});
				if (on)
					target.addEventListener(type, f, capture);
				else
					target.removeEventListener(type, f, capture);
			},
			exec: function (command, showUI, value) {
				switch (command.toLowerCase()) {
				case 'unselect':
					getSelection().removeAllRanges();
					return true;
				case 'print':
					setTimeout(print);
					return true;
				}
				return document.execCommand(command, showUI, value == null ? '' : value);
			},
			// Pastes with command (insertHTML or insertText) after raising the paste event on the
			// selection's element, as the renderer's Paste did.
			paste: function (command, value) {
				var s = getSelection(), n = s.rangeCount ? s.getRangeAt(0).startContainer : document.body;
				n = n.nodeType == 1 ? n : n.parentNode;
				n.dispatchEvent(new ClipboardEvent('paste', { bubbles: true, cancelable: true }));
				return document.execCommand(command, false, value);
			},
			// Swallows the key down or up a TranslateAcceleratorListener consumed.
			key: function (e) {
				if (e.keyCode == ie.eat[e.type]) {
					ie.eat[e.type] = 0;
					e.preventDefault();
					e.stopImmediatePropagation();
				}
			},
			// A right-click outside the selection puts the caret at the clicked point.
			caret: function (e) {
				var s = getSelection(), r = document.caretRangeFromPoint(e.clientX, e.clientY);
				if (r && (s.isCollapsed || !s.getRangeAt(0).isPointInRange(r.startContainer, r.startOffset)))
					s.collapse(r.startContainer, r.startOffset);
			}
		};
		Document.prototype.createStyleSheet = function (url, index) {
			var s = this.createElement(url ? 'link' : 'style'), at = this.styleSheets[index];
			if (url) {
				s.rel = 'stylesheet';
				s.href = url;
			}
			at = at && at.ownerNode;
			(at ? at.parentNode : this.head || this.documentElement).insertBefore(s, at || null);
			return s.sheet;
		};
	}
	// document.open() drops the window's listeners: they are added again each time.
	addEventListener('keydown', ie.key, true);
	addEventListener('keyup', ie.key, true);
	addEventListener('contextmenu', ie.caret, true);
})();
