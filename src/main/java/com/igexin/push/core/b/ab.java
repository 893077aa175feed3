package com.igexin.push.core.b;

/**
 * Passes code 46 and f.A, with the inherited field d, to h.access$3700.
 */
class ab extends com.igexin.push.b.d {
    final h a;

    ab(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 46, com.igexin.push.core.f.A);
    }
}
