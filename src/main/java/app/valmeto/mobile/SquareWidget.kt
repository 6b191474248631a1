/*
 * Another widget receiver type, with all behaviour inherited from BaseCourseWidget.
 */
package app.valmeto.mobile

class SquareWidget : BaseCourseWidget()
