package com.igexin.push.core.b;

/**
 * Passes code 47 and f.aC as text, with the inherited field d, to h.access$3700.
 */
class u extends com.igexin.push.b.d {
    final h a;

    u(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 47, String.valueOf(com.igexin.push.core.f.aC));
    }
}
