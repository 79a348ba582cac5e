package com.obnorix.ui;

/**
 * Share sheet of the older preview screen; it shares the same way as the new one.
 */
public class PreviewPhotoShare extends PreviewPhotoShareNew {
}
