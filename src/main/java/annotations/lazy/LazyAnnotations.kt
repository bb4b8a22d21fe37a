/*
 * Wraps the list produced by compute, passed to storageManager.a and read through a property
 * delegate; isEmpty and iterator both answer from that list.
 */
package annotations.lazy

import J6.f_2
import J6.i_2
import a6.c_2
import a6.g_2

open class LazyAnnotations(
    storageManager: i_2,
    compute: () -> List<c_2>
) : g_2 {

    // 委托属性：列表只有在访问注解时才会计算
    private val annotationsValue: f_2<List<c_2>> = storageManager.a(compute)
    private val annotationList: List<c_2> by annotationsValue

    override fun isEmpty(): Boolean = annotationList.isEmpty()

    override fun iterator(): Iterator<c_2> = annotationList.iterator()
}
