package breadcrumbs;

/** Takes the breadcrumbs a registrar produces, one text each. */
public interface BreadcrumbSink {
    void record(String breadcrumb);
}
