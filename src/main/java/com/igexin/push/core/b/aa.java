/*
 * Calls h.access$3700 with code 2 and f.z, then calls c.e() when c.c() is null or at most five
 * characters long.
 */
package com.igexin.push.core.b;

class aa extends com.igexin.push.b.d {
    final h a;

    aa(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 2, com.igexin.push.core.f.z);
        String value = com.igexin.push.util.c.c();
        if (value == null || value.length() <= 5) {
            com.igexin.push.util.c.e();
        }
    }
}
