/*
 * The kit's own FileProvider, so its authority ("<com.package.name>.lannodex.provider") and
 * paths don't clash with a FileProvider of the host app.
 */
package com.lannodex.commons.file;

import androidx.core.content.FileProvider;

public class KBMFileProvider extends FileProvider {
}
