/*
 * Empty package-private class whose only declaration is implementing d.d_2.
 */
package com.google.android.material.slider;

class c implements d.d_2 {
}
