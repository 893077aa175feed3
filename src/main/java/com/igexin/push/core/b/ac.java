package com.igexin.push.core.b;

/**
 * Passes code 48 and f.B, with the inherited field d, to h.access$3700.
 */
class ac extends com.igexin.push.b.d {
    final h a;

    ac(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 48, com.igexin.push.core.f.B);
    }
}
