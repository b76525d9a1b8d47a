package com.bridador.tv


// باز کردن کاتالوگ دسته؛ بازگشت از آن به فهرست دسته‌ها با همان مبدأ است.
internal class CategorySelected(
    private val activity: MainActivity,
    private val origin: () -> Unit,
) : Function1<BrowseCategory, Unit>
{
    override fun invoke(category: BrowseCategory) {
        // Back from the catalog rebuilds the categories list, keeping its original origin.
        activity.categoryCatalog(category) { activity.categoriesDirectory(origin) }
    }
}
