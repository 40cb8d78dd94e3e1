/*
 * Stand-in for the support library's ArraySet (the served support-v4 r7 lacks it). Own code: a Set
 * that hands on to the framework's android.util.ArraySet (final, so wrapped; API 23+) and to
 * java.util.HashSet below API 23 (minSdkVersion is 21).
 */
package android.support.v4.util;

import android.os.Build;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ArraySet<E> extends AbstractSet<E> {
    private final Set<E> set = Build.VERSION.SDK_INT >= 23 ? new android.util.ArraySet<E>() : new HashSet<E>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
