package com.igexin.push.core.b;

/**
 * Passes code 13 and f.O, with the inherited field d, to h.access$3700.
 */
class k extends com.igexin.push.b.d {
    final h a;

    k(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 13, com.igexin.push.core.f.O);
    }
}
