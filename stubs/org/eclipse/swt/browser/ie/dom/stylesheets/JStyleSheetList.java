/*
 * Stand-in for the renderer's DOM binding, JStyleSheetList: the page's live document.styleSheets.
 */
package org.eclipse.swt.browser.ie.dom.stylesheets;

import org.w3c.dom.stylesheets.StyleSheetList;

public interface JStyleSheetList extends StyleSheetList {
}
