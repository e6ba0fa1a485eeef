/*
 * FileProvider subclass that adds nothing; GalleryActivity uses its getUriForFile to build content
 * URIs for sharing.
 */
package com.veldenia.speech.camapp;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
