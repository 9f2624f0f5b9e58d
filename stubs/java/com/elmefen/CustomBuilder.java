/* Stand-in for the elmefen ad SDK's dialog builder: with no ads here it is never shown. */
package com.elmefen;

import java.util.concurrent.atomic.AtomicBoolean;

public class CustomBuilder {
    public static final AtomicBoolean isShown = new AtomicBoolean(false);
}
