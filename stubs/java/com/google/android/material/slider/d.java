// Stand-in for material's obfuscated slider type d, holding the interface d_2 that slider.c implements.
package com.google.android.material.slider;

class d {
    interface d_2 {
    }
}
