package com.igexin.push.core.b;

/**
 * Passes code 11 and f.L as text, with the inherited field d, to h.access$3700.
 */
class j extends com.igexin.push.b.d {
    final h a;

    j(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 11, String.valueOf(com.igexin.push.core.f.L));
    }
}
