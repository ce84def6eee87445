package com.solverex.pos.printer;

public final class R {
    private R() {}
}
