package com.igexin.push.core.b;

/**
 * Passes code 15 and f.P as text, with the inherited field d, to h.access$3700.
 */
class l extends com.igexin.push.b.d {
    final h a;

    l(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 15, String.valueOf(com.igexin.push.core.f.P));
    }
}
