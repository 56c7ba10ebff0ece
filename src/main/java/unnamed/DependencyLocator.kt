package unnamed

import android.content.ComponentCallbacks
import kotlin.reflect.KClass
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

typealias DependencyQualifier = Qualifier
typealias AppComponent = KoinComponent

/**
 * Looks dependencies up in Koin's global context; the lambda, when given, supplies the parameters.
 */
object DependencyLocator {

    fun of(callbacks: ComponentCallbacks) = this

    fun <T : Any> get(type: KClass<T>, qualifier: DependencyQualifier?, parameters: (() -> Any)?): T =
        GlobalContext.get().get(type, qualifier, parameters?.let { { it() as ParametersHolder } })
}
