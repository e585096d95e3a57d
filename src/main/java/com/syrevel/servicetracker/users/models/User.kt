/*
 * User record whose roles form a Set, so duplicate roles collapse.
 */
package com.syrevel.servicetracker.users.models

class User(val id: String, val firstName: String, val lastName: String, val companyId: String, val companyName:String, val roles: Set<Role>)
