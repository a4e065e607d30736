/*
 * Opens export files in the app's private files directory; an existing file with that name is
 * truncated, and a file that cannot be opened raises FileNotFoundException.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

final class FileStreamFactory implements OutputStreamFactory {
    @Override
    public OutputStream open(Context context, String filename) throws FileNotFoundException {
        File file = new File(context.getFilesDir(), filename);
        return new FileOutputStream(file);
    }
}
