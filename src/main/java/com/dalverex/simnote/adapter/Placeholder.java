/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.dalverex.simnote.adapter;

class Placeholder {
}
