package app.barcode;

/** Tag parameter of the MessageBuilder constructor. */
final class BuilderHelper {
}
