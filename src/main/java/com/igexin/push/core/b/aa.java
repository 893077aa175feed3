package com.igexin.push.core.b;

/**
 * Writes f.z as id 2 through h.a(), not through the captured owner.
 */
class aa extends com.igexin.push.b.d {
    final h a;

    aa(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 2, com.igexin.push.core.f.z);
        String value = com.igexin.push.util.c.c();
        // If c.c() is null or has five characters or fewer, c.e() is called.
        if (value == null || value.length() <= 5) {
            com.igexin.push.util.c.e();
        }
    }
}
