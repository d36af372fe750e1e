/*
 * Upload kinds; addVideo picks EXTERNAL_VIDEO and addImage picks INTERNAL_IMAGE.
 */
package com.symevel.uploader.internal

enum class MediaObjectType {
    EXTERNAL_VIDEO,

    INTERNAL_IMAGE;
}
