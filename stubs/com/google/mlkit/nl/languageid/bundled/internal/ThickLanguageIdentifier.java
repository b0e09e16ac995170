// Stand-in for ML Kit's bundled language identifier (not served here): no model; close() only marks it closed.
package com.google.mlkit.nl.languageid.bundled.internal;

public class ThickLanguageIdentifier {
    public boolean closed;

    public void close() {
        closed = true;
    }
}
