/*
 * Photo preview failure with a fixed message stating that the session is closed.
 */
package com.mivetec.core.model

class PhotoPreviewClosedException : PhotoPreviewException("photo preview session is closed")
