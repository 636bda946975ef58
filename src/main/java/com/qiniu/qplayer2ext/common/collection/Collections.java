package com.qiniu.qplayer2ext.common.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 集合工具
 */
public final class Collections {

    private Collections() {
    }

    public static <E> SafeIteratorList<E> safeIteratorList(List<E> list) {
        return new SafeIteratorList<>(list);
    }

    /**
     * 遍历时可以增删元素的列表：每次遍历的是当时元素的副本，null 不会被加入
     */
    public static final class SafeIteratorList<E> implements Iterable<E> {
        private final List<E> mList;

        SafeIteratorList(List<E> list) {
            mList = list;
        }

        public void add(E element) {
            if (element != null) {
                mList.add(element);
            }
        }

        public void remove(E element) {
            mList.remove(element);
        }

        @Override
        public Iterator<E> iterator() {
            return new ArrayList<>(mList).iterator();
        }
    }
}
