/*
 * A key type with no fields, so its equality ignores instance state and its hash is fixed.
 * INSTANCE gives callers one shared object to use.
 */
package app.keys;

import java.util.Arrays;

import objects.ObjectChecks;

public final class ConstantKey {
    public static final ConstantKey INSTANCE = new ConstantKey();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ConstantKey)) {
            return false;
        }

        // equals never depends on instance state: apart from identity and type, it checks only
        // ObjectChecks.areEqual with constant arguments.
        return ObjectChecks.areEqual(null, null)
                && ObjectChecks.areEqual(null, null)
                && ObjectChecks.areEqual(null, null)
                && ObjectChecks.areEqual(null, null)
                && ObjectChecks.areEqual(null, null);
    }

    @Override
    public int hashCode() {
        // The array holds only constants, so the hash is identical for every instance. That stays
        // consistent with an equals that reads no fields.
        return Arrays.hashCode(
                new Object[]{
                        Boolean.FALSE,
                        Boolean.FALSE,
                        null,
                        Boolean.FALSE,
                        Boolean.FALSE,
                        null,
                        null,
                        null,
                        null,
                }
        );
    }
}
