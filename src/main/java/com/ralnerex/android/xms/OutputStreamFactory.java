/*
 * Abstracts how the exporter opens its output, given a context and a file name.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.OutputStream;

interface OutputStreamFactory {
    OutputStream open(Context context, String filename) throws FileNotFoundException;
}
