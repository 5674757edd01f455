package com.privizo.openpush;

public final class R {
    private R() {}
}
