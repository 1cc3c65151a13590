package com.fenrivex.saveimagelibrary;

public final class R {
    private R() {}
}
