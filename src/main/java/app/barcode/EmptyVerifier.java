/*
 * Implements h3_2 without adding any members of its own.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h3_2;

final class EmptyVerifier implements h3_2 {
}
