/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.jalmebex.sympla.adapter;

class Placeholder {
}
