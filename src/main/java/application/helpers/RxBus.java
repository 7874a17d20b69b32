package application.helpers;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An app-wide event bus: post an object and every subscriber registered for its class gets it.
 */
public class RxBus {
    private static RxBus instance;
    /**
     * SerializedSubject lets several threads post at once. PublishSubject delivers only events
     * posted after a subscriber registers.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static synchronized RxBus getInstance() {
        if (instance == null)
            instance = new RxBus();
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Subscription register(Class<T> eventClass, Action1<T> onNext) {
        // ofType also matches subclasses of eventClass. The caller must unsubscribe the returned
        // Subscription. No error handler is given, so a throwing onNext ends that subscription.
        return bus.ofType(eventClass).subscribe(onNext);
    }
}
