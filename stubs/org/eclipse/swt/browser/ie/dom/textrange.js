/*
 * Stand-in for Internet Explorer's selection objects: document.selection (type, createRange()),
 * the control range and the TextRange, rebuilt on a WebKit page over W3C Ranges. Only defines
 * things, so it may run more than once on a page. Each TextRange keeps a live DOM Range; its
 * text-model offsets are computed on demand. The text model is every character of the body's
 * text nodes in order (no script/style text), plus one "\n" where a <br> stands or where a block
 * starts or ends between text, so <p>a</p><p>b</p> reads "a\nb"; one model character is one
 * "character" unit of every move. A <br> that only closes its block (as in WebKit's
 * <div><br></div>) adds no character of its own. Whitespace-only text next to block boundaries is
 * left out; tabs, newlines and no-break spaces in text read as spaces (outside <pre>).
 * Empty text and htmlText read null, as the IE binding gave them to Java.
 */
(function () {
	'use strict';
	var BLOCK = /^(P|DIV|LI|UL|OL|DL|DT|DD|H[1-6]|TABLE|THEAD|TBODY|TFOOT|TR|TD|TH|CAPTION|BLOCKQUOTE|PRE|ADDRESS|CENTER|HR|FORM|FIELDSET|LEGEND|SECTION|ARTICLE|HEADER|FOOTER|NAV|ASIDE|MAIN|FIGURE|FIGCAPTION|DETAILS|SUMMARY|LISTING|XMP)$/;
	var SKIP = /^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE|TITLE|HEAD)$/;
	var PRE = /^(PRE|LISTING|XMP|TEXTAREA|PLAINTEXT)$/;
	var OBJ = /^(IMG|INPUT|BUTTON|SELECT|TEXTAREA|OBJECT|EMBED|IFRAME|VIDEO|AUDIO|CANVAS)$/;
	var CONTROL = /^(IMG|TABLE|HR|INPUT|BUTTON|SELECT|TEXTAREA|OBJECT|EMBED|IFRAME|VIDEO|AUDIO|CANVAS)$/;
	var sels = new WeakMap();

	function idx(n) {
		var i = 0;
		while ((n = n.previousSibling)) i++;
		return i;
	}
	function blockish(n) {
		return n.nodeType === 1 && (BLOCK.test(n.nodeName) || n.nodeName === 'BR' || n.nodeName === 'BODY');
	}
	// A whitespace-only text node at a block boundary does not show, so it is not in the model.
	function ignorable(t) {
		if (!/^[ \t\n\r]*$/.test(t.data)) return false;
		var p = t.previousSibling, n = t.nextSibling;
		return (p ? blockish(p) : blockish(t.parentNode)) || (n ? blockish(n) : blockish(t.parentNode));
	}

	// The text model of a document: text, and segments {at, len} each either a text node (t) or a
	// break character with the DOM point (c, o) right after it.
	function model(doc) {
		var m = {body: doc.body, segs: [], text: '', map: new Map(), cmp: doc.createRange()};
		var content = false, pend = null, br = null;
		function push(seg, s) {
			seg.at = m.text.length;
			seg.len = s.length;
			m.segs.push(seg);
			m.text += s;
		}
		function flush() {
			if (pend) push({c: pend[0], o: pend[1]}, '\n');
			pend = null;
		}
		function boundary(c, o) {
			if (br && br === m.segs[m.segs.length - 1]) {
				m.segs.pop();
				m.text = m.text.slice(0, -1);
				content = true;
			}
			br = null;
			if (content || pend) pend = [c, o];
			content = false;
		}
		function walk(n, pre) {
			for (var k = n.firstChild, i = 0; k; k = k.nextSibling, i++) {
				if (k.nodeType === 3) {
					if (!k.length || !pre && ignorable(k)) continue;
					flush();
					br = null;
					var seg = {t: k};
					push(seg, pre ? k.data.replace(/\u00a0/g, ' ') : k.data.replace(/[\t\n\r\u00a0]/g, ' '));
					m.map.set(k, seg);
					content = true;
				} else if (k.nodeType === 1 && !SKIP.test(k.nodeName)) {
					if (k.nodeName === 'BR') {
						flush();
						br = {c: n, o: i + 1, br: true};
						push(br, '\n');
						content = false;
					} else if (BLOCK.test(k.nodeName)) {
						boundary(k, 0);
						walk(k, pre || PRE.test(k.nodeName));
						boundary(n, i + 1);
					} else {
						if (OBJ.test(k.nodeName)) {
							flush();
							content = true;
						}
						walk(k, pre || PRE.test(k.nodeName));
					}
				}
			}
		}
		if (doc.body) {
			walk(doc.body, false);
			boundary(doc.body, doc.body.childNodes.length);
		}
		return m;
	}

	// true when the point (c1, o1) is at or before (c2, o2)
	function notAfter(m, c1, o1, c2, o2) {
		m.cmp.setStart(c2, o2);
		m.cmp.collapse(true);
		return m.cmp.comparePoint(c1, o1) <= 0;
	}
	function endOf(seg) {
		return seg.t ? [seg.t, seg.t.length] : [seg.c, seg.o];
	}
	// model offset of the DOM point (c, o)
	function offsetOf(m, c, o) {
		var seg = m.map.get(c);
		if (seg) return seg.at + Math.min(o, seg.len);
		var lo = 0, hi = m.segs.length;
		while (lo < hi) {
			var mid = (lo + hi) >> 1, e = endOf(m.segs[mid]);
			if (notAfter(m, e[0], e[1], c, o)) lo = mid + 1;
			else hi = mid;
		}
		return lo ? m.segs[lo - 1].at + m.segs[lo - 1].len : 0;
	}
	// index of the segment holding character k
	function segIndex(m, k) {
		var lo = 0, hi = m.segs.length - 1;
		while (lo < hi) {
			var mid = (lo + hi + 1) >> 1;
			if (m.segs[mid].at <= k) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}
	// DOM point for model offset k: inside a text node where one touches k, the start of the next
	// character's node preferred for a start point, the end of the previous one for an end point.
	function pointAt(m, k, atEnd) {
		var ia = k > 0 ? segIndex(m, k - 1) : -1, a = m.segs[ia];
		var b = k < m.text.length ? m.segs[segIndex(m, k)] : null;
		if (a && a.t && (atEnd || !(b && b.t))) return [a.t, k - a.at];
		if (b && b.t) return [b.t, k - b.at];
		if (a) return endOf(a);
		if (b && b.br) return [b.c, b.o - 1];
		return [m.body, 0];
	}

	function isWordChar(ch) {
		return ch !== undefined && (ch.toLowerCase() !== ch.toUpperCase() || /[0-9_]/.test(ch));
	}
	function wordStart(t, i) {
		var ch = t[i];
		return !/\s/.test(ch) && (i === 0 || /\s/.test(t[i - 1]) || isWordChar(ch) !== isWordChar(t[i - 1]) || !isWordChar(ch));
	}
	// moves offset k by n units; gives the new offset and the units moved
	function step(m, k, unit, n) {
		var t = m.text, len = t.length, p = k, moved = 0;
		unit = String(unit).toLowerCase();
		n = n === undefined ? 1 : Number(n);
		if (unit === 'character') {
			p = Math.max(0, Math.min(len, k + n));
			moved = p - k;
		} else if (unit === 'textedit') {
			p = n < 0 ? 0 : n > 0 ? len : k;
			moved = p === k ? 0 : n < 0 ? -1 : 1;
		} else if (unit === 'word') {
			for (; n > 0 && p < len; n--, moved++)
				for (p++; p < len && !wordStart(t, p); p++);
			for (; n < 0 && p > 0; n++, moved--)
				for (p--; p > 0 && !wordStart(t, p); p--);
		}
		return {pos: p, moved: moved};
	}

	function TextRange(doc, r) {
		this.doc = doc;
		this.r = r;
	}
	function wrap(doc, r) {
		return new TextRange(doc, r);
	}
	TextRange.prototype = {
		__ieKind: 'TextRange',
		_o: function () {
			var m = model(this.doc), r = this.r;
			return {m: m, s: offsetOf(m, r.startContainer, r.startOffset), e: offsetOf(m, r.endContainer, r.endOffset)};
		},
		_set: function (m, s, e) {
			var a = pointAt(m, s, false), b = s === e ? a : pointAt(m, e, true);
			this.r.setStart(a[0], a[1]);
			this.r.setEnd(b[0], b[1]);
		},
		// Replaces the content with node (or fragment) and collapses after it; a window selection
		// inside the replaced range is collapsed there too, as the replaced selection was in IE,
		// and one outside it stays where it was in the text (a copy the DOM keeps up to date).
		_put: function (node) {
			var r = this.r, sel = this.doc.getSelection(), sr = sel && sel.rangeCount ? sel.getRangeAt(0) : null;
			var inside = sr && r.compareBoundaryPoints(Range.START_TO_START, sr) <= 0 && r.compareBoundaryPoints(Range.END_TO_END, sr) >= 0;
			var kept = sr && !inside ? sr.cloneRange() : null;
			r.deleteContents();
			if (node.nodeType !== 11 || node.firstChild) r.insertNode(node);
			r.collapse(false);
			if (sr) {
				sel.removeAllRanges();
				sel.addRange(kept || r.cloneRange());
			}
		},
		get text() {
			var o = this._o();
			return o.m.text.slice(o.s, o.e) || null;
		},
		set text(v) {
			v = v == null ? '' : String(v);
			this._put(v ? this.doc.createTextNode(v) : this.doc.createDocumentFragment());
		},
		get htmlText() {
			var d = this.doc.createElement('div');
			d.appendChild(this.r.cloneContents());
			return d.innerHTML || null;
		},
		pasteHTML: function (html) {
			var t = this.doc.createElement('template');
			t.innerHTML = html == null ? '' : String(html);
			this._put(this.doc.importNode(t.content, true));
		},
		collapse: function (start) {
			this.r.collapse(start !== false);
		},
		duplicate: function () {
			return wrap(this.doc, this.r.cloneRange());
		},
		isEqual: function (other) {
			var o = this._o(), r = other.r;
			return o.s === offsetOf(o.m, r.startContainer, r.startOffset) && o.e === offsetOf(o.m, r.endContainer, r.endOffset);
		},
		select: function () {
			var sel = this.doc.getSelection();
			sel.removeAllRanges();
			sel.addRange(this.r.cloneRange());
		},
		moveToElementText: function (el) {
			this.r.selectNodeContents(el);
		},
		parentElement: function () {
			var n = this.r.commonAncestorContainer;
			return n.nodeType === 1 ? n : n.parentElement;
		},
		move: function (unit, n) {
			var o = this._o(), k = step(o.m, o.s, unit, n);
			this._set(o.m, k.pos, k.pos);
			return k.moved;
		},
		moveStart: function (unit, n) {
			var o = this._o(), k = step(o.m, o.s, unit, n);
			if (k.pos > o.e) this._set(o.m, k.pos, k.pos);
			else {
				var a = pointAt(o.m, k.pos, false);
				this.r.setStart(a[0], a[1]);
			}
			return k.moved;
		},
		moveEnd: function (unit, n) {
			var o = this._o(), k = step(o.m, o.e, unit, n);
			if (k.pos < o.s) this._set(o.m, k.pos, k.pos);
			else {
				var b = pointAt(o.m, k.pos, k.pos !== o.s);
				this.r.setEnd(b[0], b[1]);
			}
			return k.moved;
		},
		// count > 0 (or none): forward from the start to the document end; count < 0: the last match
		// ending at or before the range's end. flags: bit 2 whole word, bit 4 match case.
		findText: function (str, count, flags) {
			str = str == null ? '' : String(str);
			if (!str) return false;
			var o = this._o(), t = o.m.text, whole = flags & 2, hay = flags & 4 ? t : t.toLowerCase();
			var needle = flags & 4 ? str : str.toLowerCase(), n = needle.length;
			var ok = function (i) {
				return !whole || !(isWordChar(t[i - 1]) && isWordChar(t[i])) && !(isWordChar(t[i + n - 1]) && isWordChar(t[i + n]));
			};
			var i;
			if (!(count < 0)) {
				for (i = hay.indexOf(needle, o.s); i >= 0 && !ok(i); i = hay.indexOf(needle, i + 1));
			} else {
				for (i = o.e - n < 0 ? -1 : hay.lastIndexOf(needle, o.e - n); i >= 0 && !ok(i); i = i > 0 ? hay.lastIndexOf(needle, i - 1) : -1);
			}
			if (i < 0) return false;
			this._set(o.m, i, i + n);
			return true;
		}
	};

	function ControlRange(els) {
		this.els = els;
	}
	ControlRange.prototype = {
		__ieKind: 'ControlRange',
		get length() {
			return this.els.length;
		},
		item: function (i) {
			return this.els[i] || null;
		}
	};

	// the one element a selection range holds alone, if it is a control such as an image
	function controlOf(r) {
		var sc = r.startContainer, so = r.startOffset, ec = r.endContainer, eo = r.endOffset;
		if (sc.nodeType === 3 && so === sc.length) {
			so = idx(sc) + 1;
			sc = sc.parentNode;
		}
		if (ec.nodeType === 3 && eo === 0) {
			eo = idx(ec);
			ec = ec.parentNode;
		}
		var el = sc === ec && eo === so + 1 ? sc.childNodes[so] : null;
		return el && el.nodeType === 1 && CONTROL.test(el.nodeName) ? el : null;
	}

	function Selection(doc) {
		this.doc = doc;
	}
	Selection.prototype = {
		__ieKind: 'Selection',
		_range: function () {
			var s = this.doc.getSelection();
			return s && s.rangeCount ? s.getRangeAt(0) : null;
		},
		get type() {
			var r = this._range();
			return !r ? 'None' : controlOf(r) ? 'Control' : r.collapsed ? 'None' : 'Text';
		},
		createRange: function () {
			var r = this._range(), el = r && controlOf(r);
			if (el) return new ControlRange([el]);
			if (r) r = r.cloneRange();
			else {
				r = this.doc.createRange();
				r.setStart(this.doc.body || this.doc.documentElement, 0);
			}
			return wrap(this.doc, r);
		}
	};

	Object.defineProperty(Document.prototype, 'selection', {
		configurable: true,
		get: function () {
			var s = sels.get(this);
			if (!s) sels.set(this, s = new Selection(this));
			return s;
		}
	});
	Object.defineProperty(HTMLBodyElement.prototype, 'createTextRange', {
		configurable: true,
		writable: true,
		value: function () {
			var r = this.ownerDocument.createRange();
			r.selectNodeContents(this);
			return wrap(this.ownerDocument, r);
		}
	});
})();
