package breadcrumbs;

/** A source of breadcrumbs that hands them to the sink registered last. */
public interface BreadcrumbRegistrar {
    void register(BreadcrumbSink sink);
}
