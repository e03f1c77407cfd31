/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalverex.simnote;

class NoOpHolder {
}
