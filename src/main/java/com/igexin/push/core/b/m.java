package com.igexin.push.core.b;

/**
 * Passes code 16 and f.Q as text, with the inherited field d, to h.access$3700.
 */
class m extends com.igexin.push.b.d {
    final h a;

    m(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 16, String.valueOf(com.igexin.push.core.f.Q));
    }
}
