package com.igexin.push.core.b;

/**
 * Passes f.z under code 2 to h.access$3700, then f.r and f.s, each through h.access$3900, under
 * codes 1 and 20 to h.access$3800, then calls h() on the owner.
 */
class y extends com.igexin.push.b.d {
    final h a;

    y(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h instance = h.a();
        h.access$3700(instance, this.d, 2, com.igexin.push.core.f.z);
        h.access$3800(instance, this.d, 1, h.access$3900(this.a, String.valueOf(com.igexin.push.core.f.r)));
        h.access$3800(instance, this.d, 20, h.access$3900(this.a, com.igexin.push.core.f.s));
        this.a.h();
    }
}
