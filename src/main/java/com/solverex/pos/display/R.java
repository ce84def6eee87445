package com.solverex.pos.display;

public final class R {
    private R() {}
}
