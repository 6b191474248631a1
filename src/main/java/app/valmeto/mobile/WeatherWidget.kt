/*
 * A widget type that adds nothing to BaseCourseWidget.
 */
package app.valmeto.mobile

class WeatherWidget : BaseCourseWidget()
